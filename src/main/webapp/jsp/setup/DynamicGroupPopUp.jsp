<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /DynamicGroupPopUp.do (com.adventnet.servicedesk.setup.action.DynamicGroupPopUpAction) --%>
<!DOCTYPE html>
<html>
<head><title>Choose a value</title></head>
<body>
<h1>Choose a value</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
