package com.esri.mcs.web;

import com.esri.commons.web.AppContextListener;
import com.esri.commons.web.rest.JspConstants;
import com.esri.commons.web.rest.JspObject;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

public class ContextListener extends AppContextListener {

    /**
     * Notification that the servlet context is ready to begin servicing requests.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The parent initialization runs first, so whatever it sets up exists before the shared
        // page object is built.
        super.contextInitialized(event);
        ServletContext context = event.getServletContext();

        // Common JSP Object
        JspObject commonPageObject = new JspObject();
        commonPageObject.getResources().put("titlebar", JspConstants.APPLICATION_TITLE_BAR);
        commonPageObject.getResources().put("headerLeft", JspConstants.APPLICATION_TITLE);
        commonPageObject.getResources().put("cssFile", Constants.STATIC_CSS_PATH);
        // The home breadcrumb key includes the context path, so the link stays correct wherever
        // the application is deployed.
        commonPageObject.getBreadcrumbs().put(context.getContextPath() + JspConstants.DEFAULT_PAGE, JspConstants.APPLICATION_HOME_LABEL);
        // One object is shared by all pages under the attribute name "it". Any change to it is
        // seen by every request.
        context.setAttribute("it", commonPageObject);
    }

    /**
     * Notification that the servlet context is about to be shut down.
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        super.contextDestroyed(event);
    }

}
