<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ImportADUsers.do (com.adventnet.servicedesk.setup.action.ImportADUserAction) --%>
<!DOCTYPE html>
<html>
<head><title>Import users from Active Directory</title></head>
<body>
<h1>Import users from Active Directory</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
<% if (request.getAttribute("OUIMPORTER") instanceof com.adventnet.servicedesk.asset.OUImporter) { %>
<%-- SelectOU: the domain's OUs as the importer builds them, a tree of check boxes (else the script of its error) --%>
<div id="ouTree"><%= ((com.adventnet.servicedesk.asset.OUImporter) request.getAttribute("OUIMPORTER")).startOUImport() %></div>
<% } %>
</body>
</html>
