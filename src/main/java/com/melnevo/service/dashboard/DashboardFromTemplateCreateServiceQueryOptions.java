package com.melnevo.service.dashboard;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Parameters for {@link DashboardFromTemplateCreateService#createDashboardFromTemplate}. */
public class DashboardFromTemplateCreateServiceQueryOptions {

    /** Name of the parameter to set the name of the dashboard for {@link #getDashboardName()}. */
    static final String DASHBOARD_NAME_PARAMETER = "dashboard-name";

    /**
     * Name of the parameter to set the {@link PublicProjectId} of the project for {@link #getProjectId()}.
     */
    static final String PROJECT_ID_PARAMETER = "project";

    /** Name of the parameter to set the template for {@link #getTemplateName()}. */
    static final String TEMPLATE_PARAMETER = "template";

    /** Name of the parameter to set the path for {@link #getPath()}. */
    static final String PATH_PARAMETER = "path";

    /** Name of the parameter whether to overwrite existing dashboards or not. */
    static final String OVERWRITE_PARAMETER = "overwrite";

    @Parameter(description = "Name of the template to use as base for the new dashboard.", required = true)
    @QueryParam(TEMPLATE_PARAMETER)
    private String templateName;

    @Parameter(description = "Name of the project to use as datasource for the new dashboard.", required = true)
    @QueryParam(PROJECT_ID_PARAMETER)
    private PublicProjectId projectId;

    @Parameter(description = "Name of the new dashboard.", required = true)
    @QueryParam(DASHBOARD_NAME_PARAMETER)
    private String dashboardName;

    @Parameter(description = "Path within the project to use as datasource for the new dashboard.")
    @QueryParam(PATH_PARAMETER)
    private String path;

    @Parameter(description = "Overwrite dashboard if it already exists.")
    @QueryParam(OVERWRITE_PARAMETER)
    private boolean overwrite;

    /** Returns {@link #templateName} */
    public String getTemplateName() {
        return templateName;
    }

    /** Returns {@link #projectId} */
    public PublicProjectId getProjectId() {
        return projectId;
    }

    /** Returns the name of the generated dashboard */
    public String getDashboardName() {
        return dashboardName;
    }

    /** Returns {@link #path} */
    public String getPath() {
        return path;
    }

    /** Returns {@link #overwrite}. */
    public boolean isOverwrite() {
        return overwrite;
    }
}
