/*
 * Sends one file from the log directory under the working directory back to an admin caller,
 * either as a raw download or wrapped in an XML envelope. When the tags attribute equals "true" in
 * any case, the name comes from the file attribute and XML is added; otherwise it comes from the
 * name parameter and the response is marked as an attachment. The name is URL-decoded and rejected
 * if it resolves outside the log directory, then the whole file is read into memory and written
 * out. A missing name gets the 404 page, and a missing admAllow gets the 400 page.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
*
*   Servlet to export files of the log directory, either as a
* download or wrapped in XML.
*/
@SuppressWarnings("serial")
public class LogFiles extends HttpServlet
{   /**
     * Process a HTTP POST request. Requests to get data are done by POST
     * hence we just route to doGet.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
        // POST requests take the same path as GET.
        doGet(request, response);
    }
    
    
    /**
     * Process an HTTP GET request.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
    if (request.getAttribute("admAllow")!= null)
    {
        String fileName = request.getParameter("name");
        String tagged = (String) request.getAttribute("tags");
        boolean addXml = false;

        // In tagged mode the name parameter is ignored, so a missing file attribute leaves
        // fileName null and leads to the 404 page.
        if (tagged!= null && tagged.compareToIgnoreCase("true") == 0)
        {
            addXml = true;
            fileName = (String) request.getAttribute("file");
        }

        if (fileName!= null)
        {

            Tracer.traceLog("LogFiles",
                        "Request to export file: " + fileName,
                        Logger.INFO);

            // Decoding runs after the first trace, so that trace shows the still-encoded name; for
            // example, app%2Elog is opened as app.log, and a plus sign becomes a space.
            fileName = URLDecoder.decode(fileName, "UTF-8");

            java.io.BufferedOutputStream out = null;
            File f = null;
            FileInputStream reader = null;
            int fileSize = -1;

            try
            {
                out = new java.io.BufferedOutputStream(response.getOutputStream());

                Tracer.traceLog("LogFiles",
                                "Attempting to export " + fileName,
                                Logger.INFO);

                // Raw mode adds an attachment header with the decoded name, while XML mode sets an
                // ISO-8859-1 content type and no disposition header.
                if (addXml == false)
                {
          // Set properties so IE will recognize properly as a downloadable file
                    response.setContentType("text/log");
                    response.setHeader("Content-Disposition",  "attachment; filename=" + fileName);
                }
                else
                    response.setContentType("text/xml; charset=ISO-8859-1");
            
                f = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + 
                            "log" + System.getProperty("file.separator") + fileName);
                // Both paths are made canonical, so ".." segments are resolved before comparing.
                // The trailing separator keeps a sibling such as user.dir/logs, or the log
                // directory itself, from matching. A rejected name throws an IOException that the
                // catch below only logs.
                if (!f.getCanonicalPath().startsWith(new File(System.getProperty("user.dir") +
                            System.getProperty("file.separator") + "log").getCanonicalPath() +
                            System.getProperty("file.separator")))
                    throw new java.io.IOException("Requested file is outside the log directory.");
                reader = new FileInputStream(f);
      
                // The length is cast to int, and the whole file is buffered in one array of that
                // size.
                fileSize = (int) f.length();

                byte data[] = new byte[fileSize];

                reader.read(data);
                reader.close();

                //  In CDATA because logs are XML with text.
                if (addXml)
                    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manager><log><![CDATA[".getBytes());
                // In XML mode the file bytes sit between the CDATA opening written above and the
                // closing tags written next.
                out.write(data);
                if (addXml)
                    out.write("]]></log></manager>".getBytes());

                if (out != null)
                {
                    // Flush and close happen only when every write succeeded; after an exception,
                    // neither runs in this method.
                    out.flush();
                    out.close();
                }
            }
            catch (NullPointerException e)
            {
				// Null-pointer and I/O failures are only logged; no error page is forwarded from
				// here.
				Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
            catch (java.io.IOException e)
            {
				Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }
        else
        {
            Tracer.traceLog("LogFiles",
                            "A file name was not passed.",
                            Logger.INFO);
            request.getRequestDispatcher("/jsp/Errors/404.jsp").forward(request, response);
        }
    }
    else
    {
        Tracer.traceLog("LogFiles", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }
    }
}
