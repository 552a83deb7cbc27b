package com.pelmetra.manager.applet;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.XMLProps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * SettingsUtilities is a class that houses methods that are used
 * when working with the settings in the DVRManager.
 */
public class SettingsUtilities
{
	/**
	 * Extracts a file from a zip file.
	 * @param zipFile - the zip file
	 * @param hSource - the zip entry to extract
	 * @return the file now extracted
	 * @throws IOException -
	 */
	public static File extractZipFile(ZipFile zipFile, ZipEntry hSource) throws IOException
	{
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		File file = null;

		try
		{
			inputStream = zipFile.getInputStream(hSource);

			Tracer.traceLog("EZP", "Extracting " + hSource.getName() + "...", Logger.WARN);

			// create temperary file
			file = new File(hSource.getName());
			// The entry name is used as a path relative to the working directory, replacing any
			// file already there. The file is removed when the JVM exits.
			if(file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			file.deleteOnExit();

			outputStream = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int count = 0;

			// write temp file
			while((count = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}

			Tracer.traceLog("EZP", "Extracting of " + hSource.getName() + "... is complete", Logger.WARN);
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("EZP", "null pointer exception occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
		}
		catch(Exception e)
		{
			Tracer.traceLog("EZP", "null pointer exception occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
		} 
		finally 
		{
			if(outputStream != null)
			{
				outputStream.close();
			}
			if(inputStream != null)
			{
				inputStream.close();
			}
		}

		// Only failures while closing propagate. Other errors are logged and the File is returned
		// as far as it got, or null if the entry stream could not be opened.
		return file;
	}

	/**
	 * Extracts a plugin file.
	 * @param zipName - the zip file
	 * @param fileName - name of the file in the zip
	 * @return the file that has been extracted.
	 */
	public static File extractPluginFile(File zipName, String fileName)
	{
		File file = null;

		try
		{
			ZipFile zf = new ZipFile(zipName);
			Enumeration en = zf.entries();
			while (en.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) en.nextElement();
				String entryName = ze.getName();
				Tracer.traceLog("extractPluginFile", "ZIP_ENTRY: "+entryName, Logger.INFO);
				// Names match ignoring case, and if several entries match, the last one extracted
				// is returned. The result is null when none matches or the zip cannot be opened.
				if(entryName.compareToIgnoreCase(fileName)==0)
				{
					file = extractZipFile(zf, ze);
				}
			}
		}
		catch(NullPointerException e)
		{
			Tracer.traceLog("extractPluginFile", "null pointer exception occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
		}
		catch(Exception e)
		{
			Tracer.traceLog("extractPluginFile", "null pointer exception occurred.", Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.toString());
		}

		return file;
	}

	/**
	 * Used to convert a byte array into a string value.
	 * @param buffer - the buffer with the string info
	 * @return the string value stored in the array.
	 */
	public static String byteArrayToString(byte[] buffer)
	{
		// Decodes with the platform default charset.
		return new String(buffer, 0, buffer.length); 
	}

	/**
	 * Used to validate a name received as a byte array.
	 * @param buffer - the name array
	 * @return the validated string name.
	 */
	public static String nameValidator(byte[] buffer)
	{
		String oString = "(Unknown)";
		try
		{
			int i;
			int j;
			byte[] tBuffer = new byte[buffer.length + 1];

			for(i=0,j=0;i<buffer.length;i++)
			{
				if(buffer[i] != 0)
				{
					// Bytes are signed, so values 128..255 arrive negative. They are dropped along
					// with everything above 'z' (122). A zero byte ends the name.
					if((buffer[i] > 122)||(buffer[i] <= 0))
					{
						Tracer.traceLog("nameValidator", "Invalid character found in the name! " + buffer[i], Logger.INFO);
					}
					else
					{
						tBuffer[j] = buffer[i];
						j++;
					}
				}
				else
				{
					i = buffer.length; // break
				}
			}

			// Fewer than three kept characters, or a null buffer, leave "(Unknown)".
			if(j >= 3)
			{
				// we can assume this is a valid name
				oString = new String(tBuffer, 0, j);
			}
		}
		catch(NullPointerException e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		catch(Exception e)
		{
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		return oString;
	}

	/**
	 * Formats the byte IP to a string.
	 * @param buffer - the byte array for the ip
	 * @return the formatted IP in a string format.
	 */
	public static String formatIP(byte[] buffer)
	{


		// Masking with 0xff undoes sign extension, e.g. (byte)-64 prints as 192. The buffer needs
		// at least four bytes, and any more are ignored.
		String tVal = "" + (buffer[0] & 0xff);
		tVal += ".";
		tVal += (buffer[1] & 0xff);
		tVal += ".";
		tVal += (buffer[2] & 0xff);
		tVal += ".";
		tVal += (buffer[3] & 0xff);

		return tVal;
	}
	
	/**
	 * Formats the string IP to a byte array.
	 * @param buffer - 32 bit IP address in a string
	 * @return - byte array for the 32 bit IP
	 */
	public static byte[] formatIP(String buffer)
	{


        int n   = 0;
        byte[] tVal = new byte[4];
        StringTokenizer st = new StringTokenizer(buffer,".");
        while(st.hasMoreElements())
        {
            // The cast wraps values above 127, e.g. 192 becomes -64, which formatIP(byte[]) turns
            // back into 192. More than four parts overflow the array; fewer leave the remaining
            // bytes 0.
            tVal[n] = (byte) (     Integer.valueOf((String) st.nextToken()).intValue()    );
            n++;
        }
		
		return tVal;
	}

	/**
	 * Used to validate an IP to make sure that it is not
	 * null and is a 4 set dot configuration and not an IPV6.
	 * @param ip - an ip string
	 * @return - whether or not the string is a valid IP.
	 */
	public static boolean validateIP(String ip)
	{
		try
		{
			int i;
			int k;
			int p = 0;
			int v = 0;
			// Each segment ends at a dot or at the last character. An empty or non-numeric
			// segment, including one left by a trailing dot, throws NumberFormatException and
			// yields false. A null ip is not caught here.
			for(i=0;i<ip.length();i++)
			{
				if((ip.charAt(i) == '.')||(i == (ip.length()-1)))
				{
					if(i == (ip.length()-1))
					{
						k = Integer.parseInt(ip.substring(p, i+1));
						p = i+1;
					}
					else
					{
						k = Integer.parseInt(ip.substring(p, i));
						p = i+1;
					}
					if((k < 0)||(k > 255))
					{
						// invalid ip!!!
					}
					else
					{
						if(v == 0)
						{
							if(k >= 1)
							{
								v++;
							}
						}
						else
						{
							v++;
						}
					}
				}
			}
			// Exactly four counted segments are needed, and segments outside 0..255 are not
			// counted.
			if(v != 4)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(NumberFormatException nfe)
		{
			Tracer.traceLog("validateIP", "Number Format Exception on " + ip + ":\n" + nfe.getMessage(), Logger.INFO);
			return false;
		}
	}

	/**
	 * Used to convert the subnet bits to a string for IP address
	 * @param bits - subnet bits associated
	 * @return - subnet mask in a 32 bit string IP
	 */
	public static String convertSubnetBits(int bits)
	{
		String subnetMask = "";

		switch(bits)
		{
			case 0:
				subnetMask = "255.255.255.255";
				break;
			case 1:
				subnetMask = "255.255.255.254";
				break;
			case 2:
				subnetMask = "255.255.255.252";
				break;
			case 3:
				subnetMask = "255.255.255.248";
				break;
			case 4:
				subnetMask = "255.255.255.240";
				break;
			case 5:
				subnetMask = "255.255.255.224";
				break;
			case 6:
				subnetMask = "255.255.255.192";
				break;
			case 7:
				subnetMask = "255.255.255.128";
				break;
			case 8:
				subnetMask = "255.255.255.0";
				break;
			case 9:
				subnetMask = "255.255.254.0";
				break;
			case 10:
				subnetMask = "255.255.252.0";
				break;
			case 11:
				subnetMask = "255.255.248.0";
				break;
			case 12:
				subnetMask = "255.255.240.0";
				break;
			case 13:
				subnetMask = "255.255.224.0";
				break;
			case 14:
				subnetMask = "255.255.192.0";
				break;
			case 15:
				subnetMask = "255.255.128.0";
				break;
			case 16:
				subnetMask = "255.255.0.0";
				break;
			case 17:
				subnetMask = "255.254.0.0";
				break;
			case 18:
				subnetMask = "255.252.0.0";
				break;
			case 19:
				subnetMask = "255.248.0.0";
				break;
			case 20:
				subnetMask = "255.240.0.0";
				break;
			case 21:
				subnetMask = "255.224.0.0";
				break;
			case 22:
				subnetMask = "255.192.0.0";
				break;
			case 23:
				subnetMask = "255.128.0.0";
				break;
			case 24:
				subnetMask = "255.0.0.0";
				break;
			default:
				subnetMask = "255.255.255.255";
				// warning!!!!!
		}

		return subnetMask;
	}
	
	/**
	 * Converts the subnet mask into subnet bits used internally.
	 * @param mask - byte array of the 32 bit string IP
	 * @return the subnet bit as a byte
	 */
	public static byte convertSubnetMask(byte[] mask)
	{
		// Inverse of convertSubnetBits: the result is the number of host bits, so the prefix
		// length is 32 minus it. Any mask not listed, including a first byte other than 255,
		// returns 0, the same as 255.255.255.255.
		byte ssb = 0;

		if((mask[0] & 0xff) == 255)
		{
			if((mask[1] & 0xff) == 255)
			{
				if((mask[2] & 0xff) == 255)
				{
					if((mask[3] & 0xff) == 255)
					{
						ssb = 0;
					}
					else if((mask[3] & 0xff) == 254)
					{
						ssb = 1;
					}
					else if((mask[3] & 0xff) == 252)
					{
						ssb = 2;
					}
					else if((mask[3] & 0xff) == 248)
					{
						ssb = 3;
					}
					else if((mask[3] & 0xff) == 240)
					{
						ssb = 4;
					}
					else if((mask[3] & 0xff) == 224)
					{
						ssb = 5;
					}
					else if((mask[3] & 0xff) == 192)
					{
						ssb = 6;
					}
					else if((mask[3] & 0xff) == 128)
					{
						ssb = 7;
					}
					else if((mask[3] & 0xff) == 0)
					{
						ssb = 8;
					}
					else
					{
						ssb = 0; // ERROR!!!!
					}
				}
				else if((mask[2] & 0xff) == 254)
				{
					ssb = 9;
				}
				else if((mask[2] & 0xff) == 252)
				{
					ssb = 10;
				}
				else if((mask[2] & 0xff) == 248)
				{
					ssb = 11;
				}
				else if((mask[2] & 0xff) == 240)
				{
					ssb = 12;
				}
				else if((mask[2] & 0xff) == 224)
				{
					ssb = 13;
				}
				else if((mask[2] & 0xff) == 192)
				{
					ssb = 14;
				}
				else if((mask[2] & 0xff) == 128)
				{
					ssb = 15;
				}
				else if((mask[2] & 0xff) == 0)
				{
					ssb = 16;
				}
				else
				{
					ssb = 0; // ERROR!!!!
				}
			}
			else if((mask[1] & 0xff) == 254)
			{
				ssb = 17;
			}
			else if((mask[1] & 0xff) == 252)
			{
				ssb = 18;
			}
			else if((mask[1] & 0xff) == 248)
			{
				ssb = 19;
			}
			else if((mask[1] & 0xff) == 240)
			{
				ssb = 20;
			}
			else if((mask[1] & 0xff) == 224)
			{
				ssb = 21;
			}
			else if((mask[1] & 0xff) == 192)
			{
				ssb = 22;
			}
			else if((mask[1] & 0xff) == 128)
			{
				ssb = 23;
			}
			else if((mask[1] & 0xff) == 0)
			{
				ssb = 24;
			}
			else
			{
				ssb = 0; // ERROR!!!
			}
		}
		else
		{
			// ERROR!!!
			ssb = 0;
		}
		return ssb;
	}

	/**
	 * Converts a zero-based time zone index into a GMT offset in hours.
	 * @param posValue - the time zone index (0 to 24)
	 * @return the GMT offset (-12 to 12), 0 if the index is unknown
	 */
	public static int convertToGMT(int posValue)
	{
		int negValue;

		// The index is the offset plus 12, e.g. 7 gives -5, and convertFromGMT reverses it.
		// Unknown indices give 0, which is also the result for index 12.
		switch(posValue)
		{

		case 0:
			negValue = -12;
			break;
		case 1:
			negValue = -11;
			break;
		case 2:
			negValue = -10;
			break;
		case 3:
			negValue = -9;
			break;
		case 4:
			negValue = -8;
			break;
		case 5:
			negValue = -7;
			break;
		case 6:
			negValue = -6;
			break;
		case 7:
			negValue = -5;
			break;
		case 8:
			negValue = -4;
			break;
		case 9:
			negValue = -3;
			break;
		case 10:
			negValue = -2;
			break;
		case 11:
			negValue = -1;
			break;
		case 12:
			negValue = 0;
			break;
		case 13:
			negValue = 1;
			break;
		case 14:
			negValue = 2;
			break;
		case 15:
			negValue = 3;
			break;
		case 16:
			negValue = 4;
			break;
		case 17:
			negValue = 5;
			break;
		case 18:
			negValue = 6;
			break;
		case 19:
			negValue = 7;
			break;
		case 20:
			negValue = 8;
			break;
		case 21:
			negValue = 9;
			break;
		case 22:
			negValue = 10;
			break;
		case 23:
			negValue = 11;
			break;
		case 24:
			negValue = 12;
			break;
		default:
			negValue = 0;
			break; // Default value
		}

		return negValue;
	}
	
	/**
	 * Converts a GMT offset in hours into a zero-based time zone index.
	 * @param negValue - the GMT offset (-12 to 12)
	 * @return the time zone index (0 to 24), 12 if the offset is unknown
	 */
	public static int convertFromGMT(int negValue)
	{
		int posValue;

		// Unknown offsets give 12, the index of offset 0.
		switch(negValue)
		{

		case -12:
			posValue = 0;
			break;
		case -11:
			posValue = 1;
			break;
		case -10:
			posValue = 2;
			break;
		case -9:
			posValue = 3;
			break;
		case -8:
			posValue = 4;
			break;
		case -7:
			posValue = 5;
			break;
		case -6:
			posValue = 6;
			break;
		case -5:
			posValue = 7;
			break;
		case -4:
			posValue = 8;
			break;
		case -3:
			posValue = 9;
			break;
		case -2:
			posValue = 10;
			break;
		case -1:
			posValue = 11;
			break;
		case 0:
			posValue = 12;
			break;
		case 1:
			posValue = 13;
			break;
		case 2:
			posValue = 14;
			break;
		case 3:
			posValue = 15;
			break;
		case 4:
			posValue = 16;
			break;
		case 5:
			posValue = 17;
			break;
		case 6:
			posValue = 18;
			break;
		case 7:
			posValue = 19;
			break;
		case 8:
			posValue = 20;
			break;
		case 9:
			posValue = 21;
			break;
		case 10:
			posValue = 22;
			break;
		case 11:
			posValue = 23;
			break;
		case 12:
			posValue = 24;
			break;
		default:
			posValue = 12;
			break; // Default value
		}

		return posValue;
	}

	/**
	 * Used to load and convert with ease a particular stream sent
	 * to this method.
	 * @param buffer - the stream that we want to return
	 * @return a string of all the data returned by the stream.
	 */
	public static String convertStream(InputStream buffer)
	{
		String newString = new String();
		String line = null;

		BufferedReader reader = null;

		try
		{
			if(buffer != null)
			{
				reader = new BufferedReader(new InputStreamReader(buffer));
	
				// readLine drops line terminators, so lines are joined with no separator. Decoding
				// uses the platform default charset. The passed stream is closed as well, and a
				// null stream gives an empty string.
				while((line = reader.readLine()) != null)
				{
					newString = newString.concat(line);
				}
			}
			else
			{
				Tracer.traceLog("convertStream", "Data stream passed was null.",Logger.INFO);
			}
		}
		catch(IOException ioe)
		{
			Tracer.traceLog("convertStream", "IOException Occured.",Logger.INFO);
			Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("convertStream", "Exception Occured",Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
		finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
				if(buffer != null)
				{
					buffer.close();
				}
			}
			catch(IOException ioe)
			{
				Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
			}
		}

		return newString;
	}
	
	/**
	 * Sends a request to a camera and writes its answer to the response,
	 * either converted to XML or passed on unchanged.
	 * @param address - address of the camera to access the information.
	 * @param cameraId - mac of the camera, used for logging
	 * @param data - the URL to fire the request to
	 * @param request - used to forward to the error page
	 * @param response - used to send the response back
	 * @param convert - whether a successful answer is converted to XML
	 * @throws ServletException -
	 * @throws IOException -
	 */
	public static void accessURL(String address, String cameraId, String data, HttpServletRequest request, HttpServletResponse response, boolean convert) throws ServletException, IOException
	{
		GetMethod method = null;
		try
		{
			method = getRequest(address, data);


		}
		catch(NullPointerException npe)
		{
			Tracer.traceLog("accessURL", "Null Poniter Exception occured.", Logger.INFO);
			Tracer.traceLog("accessURL", "Wasn\'t able to access url at " + address + "!", Logger.INFO);
		}
		catch(Exception e)
		{
			Tracer.traceLog("accessURL", "Exception occured.", Logger.INFO);
			Tracer.traceLog("accessURL", "Wasn\'t able to access url at " + address + "!", Logger.INFO);
		}

		// A null result from the first attempt leads to exactly one more attempt before the error
		// page is forwarded.
		try
		{
			if(method == null)
			{
				Tracer.traceLog("accessURL", "First attempt to access of " + address + " failed, trying again.", Logger.INFO);
				method = getRequest(address, data);


			}

			if(method != null)
			{
				Tracer.traceLog("accessURL", "Status code of response: " + method.getStatusCode(), Logger.INFO);
				
				// These two conditions are exact opposites. A 200 answer with convert set goes
				// through convertData; everything else is copied raw with the camera's status
				// code.
				if((method.getStatusCode() == 200) && (convert == true))
				{
					Tracer.traceLog("accessURL", "Converting response to xml with new information for " + address + " with mac: " + cameraId, Logger.INFO);
					
					convertData(method, response);
				}
				if(((convert == false))||(method.getStatusCode() != 200))
				{
					Tracer.traceLog("accessURL", "Returning normal response with new information for " + address + " with mac: " + cameraId, Logger.INFO);
					
					try
					{
						response.setStatus(method.getStatusCode());

						OutputStream out = response.getOutputStream();
						BufferedOutputStream bout = new BufferedOutputStream(out);
						byte[] tempBytes = method.getResponseBody();
						bout.write(tempBytes, 0, tempBytes.length);

						bout.flush();
						bout.close();
						out.close();
					}
					catch(IOException ioe)
					{
						Tracer.traceLog("accessURL", "IOException occured.", Logger.INFO);
						Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
					}
				}
				// The connection is released only here, after the answer has been written.
				if(method != null)
				{
					method.releaseConnection();
				}
			}
			else
			{
				Tracer.traceLog("accessURL", "Unable to get return. Wasn\'t able to access url at " + address + "!", Logger.INFO);
				request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
			}
		}
		catch(NullPointerException npe)
		{
			Tracer.traceLog("accessURL", "Null Poniter Exception occured.", Logger.INFO);
			Tracer.traceLog("accessURL", "Wasn\'t able to access url at " + address + "!", Logger.INFO);
			request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
		}
		catch(Exception e)
		{
			Tracer.traceLog("accessURL", "Exception occured.", Logger.INFO);
			Tracer.traceLog("accessURL", "Wasn\'t able to access url at " + address + "!", Logger.INFO);
			request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
		}


	}
	
	/**
	 * Executes a GET request against a camera, using the credentials stored
	 * in the settings for its address.
	 * @param address - address of the camera to access the information.
	 * @param url - the url to request, without the "http://" prefix
	 * @return the HTTP method after the request, or null if it failed.
	 */
	public static GetMethod getRequest(String address, String url)
	{
		Tracer.traceLog("getRequest", "Request http://" + url, Logger.INFO);
		
		// Instantiate the client object.
		HttpClient client = new HttpClient();
		Base64 b64 = new Base64();

		int result = 0;
		GetMethod method = null;

		try
		{
			if((address.indexOf(".") > -1)&&(validateIP(address) == true))
			{
				address = address.replace(".", "A");
			}
		}
		catch(NumberFormatException nfe)
		{
			Tracer.traceLog("getRequest", "NumberFormatException occurred: " + nfe.getMessage(), Logger.INFO);
			Logger.writeJava(nfe.getStackTrace(), nfe.getMessage());
		}
		catch(Exception e)
		{
			Tracer.traceLog("getRequest", "Exception occurred: " + e.getMessage(), Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}

		// settings keys use the Base64 form of the address
		String encodedIP = base64EncodeTxt(address);

		String username;
		String password;
		// Keys are "settings.axis.<encoded address>.us" and ".pa". The stored values are
		// themselves Base64 and are decoded below.
		username = DMReader.newProps.getProperty("settings.axis." + encodedIP + ".us");
		password = DMReader.newProps.getProperty("settings.axis." + encodedIP + ".pa");

		// A missing key makes getBytes throw a NullPointerException. It is swallowed, and the null
		// is replaced by a single space further down.
		try
		{
			username = byteArrayToString(b64.decode(username.getBytes()));
			password = byteArrayToString(b64.decode(password.getBytes()));
		}
		catch(NullPointerException npe)
		{
		}

		if(username == null)
		{
			username = " ";
		}
		if(password == null)
		{
			password = " ";
		}

		try
		{
			// The scope matches any host, port and realm. The client is created per call, so the
			// credentials serve only this request.
			client.getState().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null), new UsernamePasswordCredentials(username, password));
			method = new GetMethod("http://" + url);
			method.setDoAuthentication(true);
			method.setFollowRedirects(true);
			// Up to three retries, also for requests already sent; the connection timeout is 5000
			// ms.
			client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, true));
			client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

			result = client.executeMethod(method);
			String statusLi = String.valueOf(method.getStatusLine());
			Tracer.traceLog("getRequest", "Status code of request: " + result + " status line: " + statusLi, Logger.INFO);
		}
		catch(HttpException httpe)
		{
			Tracer.traceLog("getRequest", "HttpException occured on " + url, Logger.INFO);
			Logger.writeJava(httpe.getStackTrace(), httpe.getMessage());
			method = null;
		}
		catch(IOException ioe)
		{
			Tracer.traceLog("getRequest", "IOException occured on " + url, Logger.INFO);
			Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
			method = null;
		}
		catch(NullPointerException npe)
		{
			Tracer.traceLog("getRequest", "NullPointerException occured on " + url, Logger.INFO);
			Logger.writeJava(npe.getStackTrace(), npe.getMessage());
			method = null;
		}

		// Non-200 answers still return the method. Null means only that the request could not be
		// executed.
		return method;
	}
	
	/**
	 * Encodes a text in Base64 and strips the trailing padding.
	 * @param txt - the text to encode
	 * @return the encoded text without '=' padding
	 */
	public static String base64EncodeTxt(String txt)
	{
		Base64 coder = new Base64();
		String encoded = byteArrayToString(coder.encode(txt.getBytes()));
		// Trailing padding is stripped, e.g. "abcd" encodes to "YWJjZA==" and is returned as
		// "YWJjZA". An empty text gives an empty string, and charAt(-1) then throws
		// StringIndexOutOfBoundsException.
		while(encoded.charAt(encoded.length() - 1) == '=')
		{
			encoded = encoded.substring(0, encoded.length() - 1);
		}
		return encoded;
	}
	
	/**
	 * Loads the answer of a request as properties and writes them to the
	 * response as XML.
	 * @param buffer - the executed request
	 * @param response - the response to write to
	 */
	public static void convertData(GetMethod buffer, HttpServletResponse response)
	{
		XMLProps properties = new XMLProps();

		// Load the properties
		Tracer.traceLog("convertData", "Loading returned data.", Logger.INFO);
		
		try 
		{
			properties.load(buffer.getResponseBodyAsStream());

			Tracer.traceLog("convertData", "About to attempt to convert to XML and return.", Logger.INFO);
		
			PrintWriter writer = new PrintWriter(response.getWriter());
			properties.store(writer, " ");
			
			writer.flush();
			// Closing the writer also closes the response writer and ends the body.
			writer.close();
		}
		catch(IOException ioe)
		{
			Tracer.traceLog("convertData", "IOException occured.", Logger.INFO);
			Logger.writeJava(ioe.getStackTrace(), ioe.getMessage());
		}
	}
	
	/**
	 * Writes a file from the conf directory to the writer as XML.
	 * @param fileName - name of the file in the conf directory
	 * @param out - the writer to print to, closed afterwards
	 * @param response - used to set the content type
	 */
	public static void streamCharacterData(String fileName, PrintWriter out, HttpServletResponse response)
	{
		InputStream inStream = null;
		File file = null;
		
		try
        {
            response.setContentType("text/xml");
                
            try
            {


                String path = System.getProperty("user.dir");
                String fs = System.getProperty("file.separator");


                String fi = path + fs + "conf" + fs + fileName;
                // The assembled path is URL-decoded, so escapes such as %20 in fileName or in the
                // working directory become characters.
                file = new File(URLDecoder.decode(fi, "UTF-8"));

                inStream = new BufferedInputStream(new FileInputStream(file));

                // Copy the contents of the file to the output stream
                int b;
                // Each byte is printed as one char, so only single-byte text passes unchanged.
                while ((b = inStream.read()) != -1)
                    out.print((char)b);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                out.print("ERROR: Could Not Output File");
            }
            finally
            {
                if (inStream != null)
                    inStream.close();

                // out is closed even after the error text is printed, so the caller cannot write
                // to it again.
                if (out != null)
                {
                    out.flush();
                    out.close();
                }
            }

        }
        catch (Exception ioex)
        {
            ioex.printStackTrace();
        }
	}
}
