<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /RelationshipMapD3.do (com.calvodex.servicedesk.cmdb.action.RelationshipMapD3Action) --%>
<!DOCTYPE html>
<html>
<head><title>Relationship map</title></head>
<body>
<h1>Relationship map</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
