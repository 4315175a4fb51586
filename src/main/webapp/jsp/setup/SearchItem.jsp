<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SearchItem.do (com.adventnet.servicedesk.setup.action.SearchItemAction) --%>
<!DOCTYPE html>
<html>
<head><title>Search</title></head>
<body>
<h1>Search</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
