package com.esri.arcgis.webcatalog;

import com.esri.arcgis.system.IRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * <p>
 * Title: The HttpSoapHandler class is designed to provide the functionality
 * to handle the http SOAP request from users and send HTTP response back to 
 * clients.
 */
public class HttpSoapHandler
{
	/**
	 * <p>
	 * Method used to get the soap request sent by the client.
	 * Call this method in
	 * a ServerPage JSP page.
	 * @param request: ServletRequest Object.
	 * @return: String of the SOAP Request.
	 */
	public String getSoapRequest(ServletRequest request)
	{
		// Returns null if reading the body throws IOException.
		String xmlRequest = null;
		ServletInputStream iStream =null;
		try
		{
			iStream = request.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int count = 0;
			// The loop starts with count 0, so the first write adds nothing. It then reads
			// 1024-byte chunks until read returns -1 at end of stream.
			while(count != -1)
			{	
				bytes.write(b, 0, count);
				count = iStream.read(b, 0, 1024);
			}
			// decode once so multi-byte characters split across reads stay intact
			xmlRequest = bytes.toString("UTF-8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return xmlRequest;
	}
	
	/**
	 * <p>
	 * Method used to send SOAP response to client. Call this method in
	 * a ServerPage JSP page.
	 * @param capabilities
	 * @param soapRequest: SOAP request retrieved by using getSoapRequest method.
	 * @param requestHandler: RequestHandler created by AgsServer.
	 * @param out: the JspWriter the response is written to.
	 */
	public void sendSoapResponse(String capabilities, String soapRequest,IRequestHandler requestHandler,JspWriter out)
	{
		String xmlResponse = null;
		try
		{
			// The capabilities string is passed to the handler unchanged with the raw SOAP text.
			xmlResponse=requestHandler.handleStringRequest(capabilities,soapRequest);
			// Clearing drops anything already buffered by the page, so only the handler's XML is
			// sent. If the buffer was already flushed, clear throws IOException and nothing is
			// written.
			out.clear();
			out.write(xmlResponse);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}	
}
