package com.ly.common.servlet;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseServlet extends HttpServlet {

    /**
     * Takes the last path segment as the name of a subclass method with the parameters
     * (HttpServletRequest, HttpServletResponse), e.g. /file/tree calls tree, and writes the object
     * it returns as JSON. A name with no such method answers 404.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getRequestURI();
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        Method method;
        try {
            method = getClass().getDeclaredMethod(name, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            method.setAccessible(true);
            Object ret = method.invoke(this, request, response);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(new Gson().toJson(ret));
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        }
    }
}
