package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AxisImages.java
 * 
 * <p>
 * This servlet streams stored Axis camera images to the client
 * </p>
 * 
 */
public class AxisImages extends HttpServlet {
	/**
	 * Handles a POST request and calls the doGet function.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doPost(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException {
		this.doGet(req, resp);
	}

	/**
	 * Handles a GET request.
	 * 
	 * @param req
	 *            is the HTTP request
	 * @param resp
	 *            is the HTTP response
	 * @exception ServletException
	 *                is thrown if there is a servlet exception
	 * @exception IOException
	 *                is thrown if there is an I/O conversion exception
	 * 
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Same admAllow gate as the other servlets. Without it the request ends on the 400 page.
		if (req.getAttribute("admAllow") != null) {
			// Without the images attribute, nothing is streamed and page 27 of master.jsp is shown
			// instead.
			if ((String) req.getAttribute("images") != null) {
				String fileName = req.getParameter("file");

				boolean failed_before = false;
				if (fileName != null) {
					try {
						// reset() clears any buffered body and headers so the image bytes are the
						// only content. On an already committed response it throws, which lands in
						// the generic catch below.
						resp.reset();
						// An expiry date in the past marks the image as already stale, so clients
						// fetch it again rather than reuse a cached copy.
						resp.setHeader("Expires", "Fri, 05 Oct 2001 00:00:00 GMT");

						Tracer.traceLog("AxisImages", "Request to return image: " + fileName, Logger.INFO);
						// getParameter has already decoded the query once; this decodes the name a
						// second time.
						String file_name = URLDecoder.decode(fileName, "UTF-8");
						String mac_address = null;
						// The MAC is everything before the first underscore, e.g. "AB12_0001.jpg"
						// gives "AB12". A name without an underscore makes indexOf return -1,
						// substring throws, and the generic catch records code 303.
						mac_address = file_name.substring(0, file_name.indexOf("_"));

						Tracer.traceLog("AxisImages", "Mac address from image: " + mac_address, Logger.INFO);
						if (mac_address != null) {
							if (streamStoredImage(file_name, resp, mac_address)) {
								req.setAttribute("code", "200");
								req.setAttribute("desc", "Export Camera Image Successful.");
							} else {
								req.setAttribute("code", "300");
								req.setAttribute("desc", "Failed To Export Camera Image.");
							}
						} else {
							Tracer.traceLog("AxisImages", "Request to export image file failed due to file name passed not having a proper mac address. File name: " + file_name, Logger.INFO);
							req.setAttribute("code", "301");
							req.setAttribute("desc", "File Name Not Properly Formatted. Failed To Export Camera Image.");
						}
					} catch (NullPointerException npe) {
						Logger.writeJava(npe.getStackTrace(), npe.getMessage());
						req.setAttribute("code", "302");
						req.setAttribute("desc", "Null Pointer Exception Occurred. Failed To Export Camera Image.");
					} catch (Exception e) {
						Logger.writeJava(e.getStackTrace(), e.getMessage());
						req.setAttribute("code", "303");
						req.setAttribute("desc", "Exception Occurred. Failed To Export Camera Image.");
					}
				} else {
					Tracer.traceLog("AxisImages", "Request to export image file failed due to no file name passed.", Logger.INFO);
					req.setAttribute("code", "304");
					req.setAttribute("desc", "No File Name Passed. Failed To Export Camera Image.");
				}

				if (failed_before) {
					req.setAttribute("index", 1);
					req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
				}
			} else {
				req.setAttribute("index", 27);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			}
		} else {
			Tracer.traceLog("AxisImages", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}

	/**
	 * This method streams a stored image to the client, looking it up in the
	 * Motion and then the Action folder of the given mac address.
	 * 
	 * @param fileName
	 *            is the file name the client wishes to view
	 * @param resp
	 *            is the output stream that is being populated
	 * @param mac_address
	 *            is the mac address of the stream we are to access
	 */
	private boolean streamStoredImage(String fileName, HttpServletResponse resp, String mac_address) {
		BufferedInputStream bis = null;
		boolean bWasProcessed = false;
		try {
			resp.setContentType("image/jpg");
			OutputStream outputStream = resp.getOutputStream();
			BufferedOutputStream fos = new BufferedOutputStream(outputStream);
			try {
				// Locate the stored image
				File images_folder = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "images", "UTF-8"));
				File image_folder = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + mac_address + System.getProperty("file.separator") + "Motion", "UTF-8"));
				File future_file = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + mac_address + System.getProperty("file.separator") + "Motion" + System.getProperty("file.separator") + fileName,
						"UTF-8"));

				// Motion is searched first and Action only when the Motion file is absent, so a
				// name present in both folders is always served from Motion.
				if (!future_file.exists()) {
					image_folder = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + mac_address + System.getProperty("file.separator") + "Action", "UTF-8"));
					future_file = new File(URLDecoder.decode(System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator") + mac_address + System.getProperty("file.separator") + "Action" + System.getProperty("file.separator")
							+ fileName, "UTF-8"));
				}

				// Both checks compare canonical paths, so ".." segments or links in the MAC or
				// file name cannot reach outside images/<mac>/Motion or Action. A file failing
				// either check is treated as not found and the result stays false.
				if (future_file.exists() && isInsideFolder(images_folder, image_folder) && isInsideFolder(image_folder, future_file)) {
					Tracer.traceLog("streamStoredImage", "Request to export image file at : " + future_file.getAbsolutePath(), Logger.INFO);
					bis = new BufferedInputStream(new FileInputStream(future_file));
					byte[] buffer = new byte[256];
					int c = 0;
					// Copies 256 bytes at a time until read returns -1 at end of file.
					while ((c = bis.read(buffer)) > 0) {
						fos.write(buffer, 0, c);
					}

					bWasProcessed = true;
				} else
					Tracer.traceLog("streamStoredImage", "File was not found in either directory", Logger.INFO);
			} catch (Exception ex) {
				ex.printStackTrace();
				outputStream.write("ERROR: Could Not Output File".getBytes());
			} finally {
				// Closing the buffered stream flushes it and also closes the servlet output stream
				// it wraps.
				if (fos != null) {
					fos.flush();
					fos.close();
					fos = null;
				}
				if (bis != null) {
					bis.close();
					bis = null;
				}
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
					outputStream = null;
				}
			}
		} catch (Exception e) {
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return bWasProcessed;
	}

	/**
	 * True only when file's canonical path lies below folder. The trailing separator stops a
	 * sibling with a longer name from matching: "/srv/images/AB" becomes "/srv/images/AB/", so
	 * "/srv/images/ABC/x.jpg" is rejected. Canonicalisation may throw IOException to the caller.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
}
