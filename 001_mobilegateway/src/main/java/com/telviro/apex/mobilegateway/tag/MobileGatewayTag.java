/*
 * A JSP tag that sends one request through the mobile gateway session kept in the HTTP session and
 * exposes the outcome to the page. The start tag gives it an empty argument map, which the body
 * can fill through getArguments before the end tag submits action, service, domain and those
 * arguments.
 */
package com.telviro.apex.mobilegateway.tag;

import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class MobileGatewayTag extends TagSupport {

    static final long serialVersionUID = 0;

    private String action;
    private String service;
    private String domain;
    private Map<String, Object> arguments;

    public MobileGatewayTag() {}
    
    public void setAction (String a) { action = a; }
    public void setService (String s) { service = s; }
    public void setDomain (String d) { domain = d; }
    public void setArguments (Map<String, Object> args) { arguments = args; }
    /**
     * Creates the map on first access, so callers always get a map they can add to.
     */
    public Map<String, Object> getArguments () {
        if (arguments == null)
            arguments = new HashMap<String, Object>();
        return arguments;
    }
    
    public int doStartTag() {
        // Replaces the map on every start, so arguments from an earlier use of this handler
        // instance are not sent again.
        arguments = new HashMap<String,Object>();
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspTagException {
        // If any of the three attributes is missing, nothing is sent and "result" is left unset.
        if ((action == null) || (service == null) || (domain == null))
            return EVAL_PAGE;
        MobileGatewaySession session =
            (MobileGatewaySession)pageContext.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION,
                                                           PageContext.SESSION_SCOPE);
        if (session == null) {
            throw new JspTagException("Unauthorized access.  Unable to find MobileGateway"
                                      + " session to submit request.");
        }
        // Passing true makes a fault that is not a timeout or connection failure surface as a
        // RuntimeException instead of being retried on another agent. The response replaces any
        // earlier page-scoped "result".
        pageContext.setAttribute("result",session.submitRequest(action, service ,domain,
                                                                arguments,true),
                                 PageContext.PAGE_SCOPE);
        return EVAL_PAGE;
    }

}
