/*
 * Serves an admin-only endpoint that either exports web access records as a downloadable delimited
 * log or asks the database layer to delete them by time range. doPost hands every request to
 * doGet, which first checks the admAllow request attribute and otherwise forwards to a 400 page.
 * With a clear attribute, it turns the start, end, flag and level parameters into formatted date
 * strings and passes them to DBLogger.deleteWebAccessData, unless JDBCDriver reports a delete
 * already running. Without it, outputWebAccess counts the matching rows, then writes them in pages
 * to the response stream.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.jdbc.JDBCDriver;
import com.pelmetra.manager.jdbc.dbfactory.Database;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.jdbc.JdbcSQLException;

/**
 * Servlet implementation class WebAccess
 */
public class WebAccess extends HttpServlet {

    public WebAccess() {
        super();
    }

	/**
	 * 
	 * @params HttpServletRequest request, HttpServletResponse response
	 */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request,response);
    }
    
	/**
	 * 
	 * @params HttpServletRequest request, HttpServletResponse response
	 */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Request attributes, unlike parameters, can only be set on the server side, so admAllow
		// and clear must already have been placed on the request before this servlet runs.
		if(request.getAttribute("admAllow") != null){
			Tracer.traceLog("WebAccess", "Attempting to export web access data.", Logger.INFO);
			OutputStream output;
			BufferedOutputStream buff;
			try{
				if((String)request.getAttribute("clear") != null){
					
					// Only one delete may run at a time; while one is in progress the request is
					// answered with code 300 and nothing is deleted.
					if(!JDBCDriver.getDeleteProgress()){
						String start = request.getParameter("start");
						String end = request.getParameter("end");
						String flagString = request.getParameter("flag");
						String levelString = request.getParameter("level");
						
						// Defaults are flag 0 (absolute millisecond range) and level 1; an
						// unparsable flag or level falls back to the same defaults.
						int flag = 0;
						int level = 1;
						if(flagString!=null) {
							try {
								flag = Integer.parseInt(flagString);
								
							} catch (NumberFormatException e) {
								flag = 0;
							}
						}
						if(levelString!=null) {
							try {
								level = Integer.parseInt(levelString);
							} catch (NumberFormatException e) {
								level = 1;
							}
						}
						String startTime = null;
						String endTime = null;
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Long startMillis = null;
						Long endMillis = null;
						
						// In flag 0 mode start and end are epoch milliseconds, formatted in the
						// server's default time zone; a non-numeric value throws
						// NumberFormatException, which the IOException handler below does not
						// catch.
						if(flag==0) {
							if(start!=null) {
								startMillis = new Long(start);
								startTime = format.format(new Date(startMillis.longValue()));
							}
							
							if(end!=null) {
								endMillis = new Long(end);
								endTime = format.format(new Date(endMillis.longValue()));
							}
						}else{
							// In relative mode start holds a count of units, end is ignored and
							// endTime stays null, so only a lower bound is passed on.
							int hours = Integer.parseInt(start);
							Tracer.traceLog("WebAccess", "deleting data with range of " + hours +  " flag = " + flag, Logger.INFO);
							// use "start" parameter as the range, in units chosen by flag
							String now = format.format(new Date());
							// date is in the format yyyy-MM-dd HH:mm:ss
							String year = now.substring(0,4);
							String month = now.substring(5,7);
							String day = now.substring(8,10);
							String hour = now.substring(11,13);
							String minute = now.substring(14,16);
							String second = now.substring(17,19);
							
							// Rebuilding the calendar from the formatted string gives the current
							// time truncated to whole seconds.
							GregorianCalendar nowDate = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
							
							// Flag 1 counts hours, 2 days, 3 weeks, 4 months, and any other value
							// days; for example flag 2 with start 7 sets startTime to seven days
							// before now.
							switch(flag){
								case 1:  nowDate.add(Calendar.HOUR_OF_DAY, hours * -1);
									     break;
								case 2:  nowDate.add(Calendar.DATE, hours * -1);
									     break;
								case 3:  nowDate.add(Calendar.WEEK_OF_MONTH, hours * -1);
									     break;
								case 4:  nowDate.add(Calendar.MONTH, hours * -1);
							 		     break;
								default: nowDate.add(Calendar.DATE, hours * -1);
									     break;
							}
							startTime = format.format(nowDate.getTime());
						}
						
						// The level value is passed through unchanged; this servlet does not
						// interpret it.
						DBLogger.deleteWebAccessData(startTime, endTime, level);
						request.setAttribute("code", "131");
						request.setAttribute("desc", "Data Clear Command Received.");
						request.setAttribute("index", 1);
						request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
						Tracer.traceLog("WebAccess", "Finished resetting web access data.", Logger.INFO);
					}else{
						Tracer.traceLog("WebAccess", "Unable to complete delete request as there is one in process", Logger.INFO);
						request.setAttribute("code", "300");
						request.setAttribute("desc", "There Is Already A Delete In Progress.");
						request.setAttribute("index", 1);
						request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
					}					
				}else{
					// The export branch sets the download headers and lets outputWebAccess fill
					// the buffered stream, then flushes and closes it here.
					output = response.getOutputStream();
					buff = new BufferedOutputStream(output);
					response.setContentType("text/log");
					response.setHeader("Content-Disposition", "attachment;filename=WebAccess.log");
					// Errors inside outputWebAccess are logged rather than thrown, so the client
					// may receive a file holding only the header or part of the rows.
					buff = outputWebAccess(buff, request.getParameter("start"), request.getParameter("end"), request.getParameter("delim"));
					buff.flush();
					buff.close();					
				}
			}catch(IOException e){
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
		}else{
			Tracer.traceLog("WebAccess", "URL sent: " + request.getRequestURL() + " was invalid.", Logger.INFO);
			request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
		}
    }
    
	/**
	 * 
	 * @params BufferedOutputStream buff - Buffered stream to write to
	 * @params String start - Start Date String
	 * @params String end - End Date String
	 * @return BufferedOutputStream buff
	 */
	private BufferedOutputStream outputWebAccess(BufferedOutputStream buff, String start, String end, String delim){
		Connection conn = null;
		Statement stmt = null;
		Database database;
		// Page size for each row query, so no single result set holds more than this many rows.
		int maxLimit = 300000;
		try{
			conn = DBLogger.getConnection();
			if(conn != null){
				Tracer.traceLog("outputWebAccess", "Opened Database Connection.", Logger.INFO);
				stmt = conn.createStatement();
				database = JDBCDriver.getDatabase();
				if(delim == null){
					delim = "\t";
				}
				
				// The count query takes the dialect-specific prefix from addCount plus the table
				// name, and gets the same date conditions as the page query so the count matches
				// the rows later fetched.
				String baseQuery = database.addCount("WEBACCESS.ACCESS_ID").concat("WEBACCESS");
				String mainQuery = null;
				String startDate = null;
				String endDate = null;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Long startMillis = null;
				Long endMillis = null;
				try{
					if(start!=null) {
						startMillis = new Long(start);
						startDate = format.format(new Date(startMillis.longValue()));					
					}
				}catch(NullPointerException e){}
				try{
					if(end!=null) {
						endMillis = new Long(end);
						endDate = format.format(new Date(endMillis.longValue()));
					}
				}catch(NullPointerException e){}
				
				// WHERE is added only when at least one bound exists, and AND only when both do.
				if(startDate!=null || endDate!=null) {
					baseQuery = baseQuery.concat(" WHERE ");
				}
				
				if(startDate!=null) {
					baseQuery = baseQuery.concat(" WEBACCESS.ACCESS_DATE >= '" + startDate + "'");
				}
				
				if(endDate!=null) {
					if(startDate!=null) {
						baseQuery = baseQuery.concat(" AND ");
					}
					baseQuery = baseQuery.concat(" WEBACCESS.ACCESS_DATE <= '" + endDate + "'");
				}
				if(startDate!=null){
					if(endDate!=null){
						Tracer.traceLog("outputWebAccess", "Outputting data between " + startDate + " and " + endDate, Logger.INFO);
					}else{
						Tracer.traceLog("outputWebAccess", "Outputting data that is older than: " + startDate, Logger.INFO);
					}
				}
				
				Tracer.traceLog("outputWebAccess", "Before count", Logger.INFO);
				ResultSet rs = stmt.executeQuery(baseQuery);
				Tracer.traceLog("exportOurLog", "After count", Logger.INFO);
				int numResults = 0;
				// The count is read from column 1; an empty result leaves numResults at 0.
				if(rs.next()){
					numResults = rs.getInt(1);
				}
				rs.close();
				Tracer.traceLog("outputWebAccess", "there are " + numResults + " access attempts", Logger.INFO);
				int i = 2;
				int limit = maxLimit;
				int offset = 0;
				int remainder = numResults;
				String headerRow = null;
				String dateString = null;
				String ipString = null;
				String pageString = null;
				String userString = null;
				String line = null;
				ResultSet mainRS;
				boolean outerDone;
				boolean innerDone;
				
				// Header and every data row end with CR LF.
				headerRow = "ACCESS DATE" + delim + "IP" + delim + "PAGE" + delim + "USERNAME";
				try{
					buff.write(headerRow.getBytes());
					buff.write(0x0d);
					buff.write(0x0a);
				}catch(IOException e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());
				}
				
				// fetch the rows in pages of at most maxLimit
				do {
					outerDone=false;
					// remainder tracks how many rows are left after the current page, and decides
					// the size of the last page below.
					remainder = remainder - limit;
					Tracer.traceLog("outputWebAccess", "Before query number " + i, Logger.INFO);
					mainQuery = database.getWebAccessInformation();
					if(startDate!=null || endDate!=null) {
						mainQuery = mainQuery.concat(" WHERE ");
					}
					
					if(startDate!=null) {
						mainQuery = mainQuery.concat(" WEBACCESS.ACCESS_DATE >= '" + startDate + "'");
					}
					
					if(endDate!=null) {
						if(startDate!=null) {
							mainQuery = mainQuery.concat(" AND ");
						}
						mainQuery = mainQuery.concat(" WEBACCESS.ACCESS_DATE <= '" + endDate + "'");
					}
					// Each page is ordered by ACCESS_ID descending and windowed by offset and
					// limit, so pages follow one another without overlap as offset advances.
					mainQuery = database.addLimit(mainQuery, mainQuery, offset, limit, "WEBACCESS.ACCESS_ID DESC");
					mainRS = stmt.executeQuery(mainQuery);
					Tracer.traceLog("outputWebAccess", "After query number " + i, Logger.INFO);
					if(mainRS.next()){
						innerDone=false;
						do{
							dateString = mainRS.getTimestamp(1).toString();
							// Timestamp.toString always includes a fractional part after a dot, so
							// cutting at the dot leaves whole seconds, e.g. 12:30:45.0 becomes
							// 12:30:45.
							dateString = dateString.substring(0, dateString.indexOf("."));
							ipString = mainRS.getString(2);
							pageString = mainRS.getString(3);
							userString = mainRS.getString(4);
							
							// A NULL column appears as the text null, since string concatenation
							// renders null that way.
							line = dateString + delim + ipString + delim + pageString + delim + userString;
							try{
								// getBytes uses the platform default charset, so non-ASCII page
								// names or usernames depend on the server's encoding.
								buff.write(line.getBytes());
							}catch(IOException e){
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
							try{
								buff.write(0x0d);
								buff.write(0x0a);
							}catch(IOException e){
								Logger.writeJava(e.getStackTrace(), e.getMessage());
							}
							
							if(!mainRS.next()){
								innerDone=true;
							}
						}while(!innerDone);
					}
					mainRS.close();
					// Worked example with 700000 rows: pass 1 leaves remainder 400000 and offset
					// 300000; pass 2 leaves remainder 100000, offset 600000 and shrinks limit to
					// 100000; pass 3 brings offset to 700000 and ends the loop.
					offset += limit;
					i++;
					if(remainder < limit){
						limit = remainder % limit;
					}
					
					// The loop body always runs at least once, so with zero rows one empty page
					// query is still executed before offset 300000 ends it.
					if(offset >= numResults){
						outerDone = true;
					}
				} while (!outerDone);
			}			
		}catch(NullPointerException e){
			Tracer.traceLog("outputWebAccess", "Null Pointer exception", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(JdbcSQLException e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch(SQLException e){
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}finally{
			// The statement is closed before its connection; the output stream is left open
			// because the caller flushes and closes it.
			if(stmt != null){
				try{
					stmt.close();
				}catch(SQLException e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());																
				}
			}
			if(conn != null){
				try{
					conn.close();
					Tracer.traceLog("outputWebAccess", "Closed Database Connection.", Logger.INFO);
				}catch(SQLException e){
					Logger.writeJava(e.getStackTrace(), e.getMessage());																
				}						
			}
		}
		// The same stream object that was passed in is returned, now holding whatever rows were
		// written.
		return buff;
	}

}
