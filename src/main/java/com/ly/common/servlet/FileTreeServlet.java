/*
 * Returns a filtered listing of files under the web application's root. It defaults to the whole
 * root and to .html files. The requested path is mapped to a disk path, checked to stay inside the
 * root, and passed to IOUtils.fileTree.
 */
package com.ly.common.servlet;

import com.ly.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/file/*")
public class FileTreeServlet extends BaseServlet {

    protected Object tree(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getParameter("path");
        String[] file = request.getParameterValues("file");
        if (path == null)
            path = "/";
        if (file == null || file.length == 0)
            file = new String[]{"*.html"};

        String realPath = getServletContext().getRealPath(path);
        // A path that resolves outside the root, for example through '..', gets an empty list
        // instead of a listing.
        if (realPath != null && !isInsideRoot(realPath))
            return new ArrayList<>();

        return IOUtils.fileTree(realPath, file);
    }

    private boolean isInsideRoot(String realPath) throws IOException {
        String rootPath = getServletContext().getRealPath("/");
        if (rootPath == null)
            return false;
        // Canonical forms resolve '..' and symbolic links. Path.startsWith compares whole name
        // elements, so a sibling folder like /app2 does not count as inside /app.
        File root = new File(rootPath).getCanonicalFile();
        File target = new File(realPath).getCanonicalFile();
        return target.toPath().startsWith(root.toPath());
    }

}
