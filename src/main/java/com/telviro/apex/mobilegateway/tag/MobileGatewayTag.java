/*
 * Submits a gateway request from a JSP page. doStartTag resets the argument map, and the nested
 * ArgumentTag bodies then convert their values and add them through getArguments while the body is
 * included. doEndTag passes the action, service, domain and arguments to the MobileGatewaySession
 * held in session scope, then stores the response in the page attribute "result".
 */
package com.telviro.apex.mobilegateway.tag;

import com.telviro.apex.mobilegateway.util.ExternalServiceResponse;
import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * MobileGatewayTag represents a JSP tag used to submit Mobile Technology Gateway requests.
 */
public class MobileGatewayTag extends TagSupport {

	/******************************* Class Constants ****************************************/

	static final long serialVersionUID = 0L;

	/******************************* Class Data Members *************************************/

	private String action;

	private String service;

	private String domain;

	private Map<String,Object> arguments;

	/******************************* Interface Methods **************************************/

	public int doStartTag() {

		this.arguments = new HashMap<String,Object>();

		// Including the body lets nested argument tags fill the map before doEndTag runs.
		return TagSupport.EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspTagException {

		// If any of the three attributes is missing, no request is sent and "result" stays unset.
		if (action == null || service == null || domain == null)
			return Tag.EVAL_PAGE;

		MobileGatewaySession mgSession = (MobileGatewaySession)pageContext.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION, PageContext.SESSION_SCOPE);

		// A missing session fails the page, while an unauthorized session only yields an
		// UNAUTHORIZED response.
		if (mgSession == null)
			throw new JspTagException("Unauthorized access.  Unable to find MobileGateway session to submit request.");

		// This overload passes a null timeout, so no timeout options are set.
		ExternalServiceResponse response = mgSession.submitRequest(this.action,
																	this.service,
																	this.domain,
																	this.arguments);

		// The two-argument setAttribute stores the response in page scope.
		pageContext.setAttribute("result", response);

		return Tag.EVAL_PAGE;
	}

	/******************************* Public Methods *****************************************/

	public void setAction(String action) {

		this.action = action;
	}

	public void setService(String service) {

		this.service = service;
	}

	public void setDomain(String domain) {

		this.domain = domain;
	}

	public void setArguments(Map<String,Object> arguments) {

		this.arguments = arguments;
	}

	public Map<String,Object> getArguments() {

		// Creating the map lazily lets argument tags add entries even after setArguments(null).
		if (this.arguments == null)
			this.arguments = new HashMap<String,Object>();

		return this.arguments;
	}

}
