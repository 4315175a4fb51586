<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /RelationshipMap.do (com.adventnet.servicedesk.cmdb.action.RelationshipMapAction) --%>
<!DOCTYPE html>
<html>
<head><title>Relationship map</title></head>
<body>
<h1>Relationship map</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
