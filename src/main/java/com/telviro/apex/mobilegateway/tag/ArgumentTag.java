package com.telviro.apex.mobilegateway.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * ArgumentTag represents a JSP tag used to define the arguments for a Mobile Technology Gateway request.
 */
public class ArgumentTag extends BodyTagSupport {

	/******************************* Class Constants ****************************************/

	static final long serialVersionUID = 0L;

	/******************************* Class Data Members *************************************/

	private String name;

	/**
	 * Null or an unrecognised type keeps the body as a String.
	 */
	private String type;

	/******************************* Interface Methods **************************************/

	public int doAfterBody() throws JspException {

		// Each body is converted by type and stored in the enclosing MobileGatewayTag's arguments
		// under name. "int" and "boolean" bodies are trimmed before parsing. A non-numeric int or
		// float body throws NumberFormatException. Any boolean text other than "true", in any
		// case, gives false.
		BodyContent bc = this.getBodyContent();
		Object value = null;

		// Convert value based upon the type, if the type is supplied
		if (this.type == null || this.type.equalsIgnoreCase("string"))
			value = bc.getString();
		else if (this.type.equalsIgnoreCase("int") || this.type.equalsIgnoreCase("integer"))
			value = Integer.parseInt(bc.getString().trim());
		else if (this.type.equalsIgnoreCase("float"))
			value = Float.parseFloat(bc.getString());
		else if (this.type.equalsIgnoreCase("boolean"))
			value = Boolean.parseBoolean(bc.getString().trim());
		else
			value = bc.getString();

		Tag parent = this.getParent();

		// Without a MobileGatewayTag parent the value is silently dropped.
		if (parent instanceof MobileGatewayTag) {
			MobileGatewayTag parentMGTag = (MobileGatewayTag)parent;
			parentMGTag.getArguments().put(name, value);
		}

		// SKIP_BODY, so the body is evaluated only once.
		return BodyTag.SKIP_BODY;
	}

	public int doEndTag() throws JspTagException {
		return Tag.EVAL_PAGE;
	}

	/******************************* Public Methods *****************************************/

	public void setName(String name) {

		this.name = name;
	}

	public void setType(String type) {

		this.type = type;
	}

}
