package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UpdateStatus.java
 * 
 * <p>
 * Status servlet for the auto updating flag values: the state of the firmware
 * update that UploadFirmware and its UploadThreads keep (view index 5).
 * </p>
 */
@SuppressWarnings("serial")
public class UpdateStatus extends HttpServlet {
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getAttribute("admAllow") != null) {
			req.setAttribute("index", 5);
			req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
		} else {
			Tracer.traceLog("UpdateStatus", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
