package com.telviro.apex.mobilegateway.tag;

import static com.telviro.apex.mobilegateway.GatewayTestSupport.loggedInSession;
import static com.telviro.apex.mobilegateway.GatewayTestSupport.startSampleAgent;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.telviro.apex.mobilegateway.util.ExternalServiceResponse;
import com.telviro.apex.mobilegateway.util.ExternalServiceResponseCode;
import com.telviro.apex.mobilegateway.util.MobileGatewaySession;

import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class MobileGatewayTagTest {

	private final PageContext pageContext = mock(PageContext.class);

	@Test
	public void requestWithArgumentsLeavesTheResultInThePage() throws Exception {

		// The tag's request goes to the sample agent, which must be running.
		startSampleAgent();
		// The tag finds the gateway session in session scope.
		when(pageContext.getAttribute(MobileGatewaySession.MOBILE_GATEWAY_SESSION, PageContext.SESSION_SCOPE)).thenReturn(loggedInSession());
		MobileGatewayTag request = this.request();

		request.doStartTag();
		// A null type keeps the body as a String; "int", "float" and "boolean" convert it, checked
		// below against Integer 42, Float 0.5f and Boolean true.
		this.argument(request, "city", null, "Oslo");
		this.argument(request, "count", "int", "42");
		this.argument(request, "ratio", "float", "0.5");
		this.argument(request, "urgent", "boolean", "true");
		request.doEndTag();

		ArgumentCaptor<ExternalServiceResponse> result = ArgumentCaptor.forClass(ExternalServiceResponse.class);
		verify(pageContext).setAttribute(eq("result"), result.capture());
		assertEquals(ExternalServiceResponseCode.SUCCESSFUL, result.getValue().getResponseCode());
		Map<?, ?> echoed = (Map<?, ?>)result.getValue().getResponse();
		assertEquals("Oslo", echoed.get("city"));
		assertEquals(42, echoed.get("count"));
		// 0.5f boxes to Float, so a Double 0.5 would not be equal.
		assertEquals(0.5f, echoed.get("ratio"));
		assertEquals(true, echoed.get("urgent"));
	}

	@Test(expected = JspTagException.class)
	public void requestWithoutAMobileGatewaySessionIsRefused() throws Exception {

		// The page context is not stubbed here, so no gateway session is found.
		MobileGatewayTag request = this.request();
		request.doStartTag();
		request.doEndTag();
	}

	private MobileGatewayTag request() {

		MobileGatewayTag request = new MobileGatewayTag();
		request.setPageContext(this.pageContext);
		request.setAction("ping");
		request.setService("echo");
		request.setDomain("demo");
		return request;
	}

	/**
	 * The argument reaches its parent tag when doAfterBody reads the body content.
	 */
	private void argument(MobileGatewayTag parent, String name, String type, String body) throws Exception {

		BodyContent bodyContent = mock(BodyContent.class);
		when(bodyContent.getString()).thenReturn(body);
		ArgumentTag argument = new ArgumentTag();
		argument.setParent(parent);
		argument.setName(name);
		argument.setType(type);
		argument.setBodyContent(bodyContent);
		argument.doAfterBody();
	}
}
