<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SWListViewFilterForGraph.do (com.adventnet.servicedesk.software.action.SWListViewFilterActionForGraph) --%>
<!DOCTYPE html>
<html>
<head><title>Software</title></head>
<body>
<h1>Software</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
