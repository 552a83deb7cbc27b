/*
 * Does no upload work itself: GET and POST both just forward. Requests carrying admAllow go to
 * master.jsp with index 31, and all others go to the 400 error page.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadFileServlet extends HttpServlet{
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		doGet(request, response);
	}

	/**
	 * Forwards admin requests to the file upload page.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		if(request.getAttribute("admAllow") != null){
			Tracer.traceLog("UploadFile", "received request for a file.", Logger.INFO);
			request.setAttribute("index", new Integer(31));
			RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
			dispatcher.forward(request, response);
		} else {
		   // The request URL is logged so the invalid call can be traced before the 400 page is
		   // forwarded.
		   Tracer.traceLog("UploadFile","URL sent: "+request.getRequestURL()+" was invalid.", Logger.INFO);
		   RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/Errors/400.jsp");
		   dispatcher.forward(request, response);
		}
	}
}
