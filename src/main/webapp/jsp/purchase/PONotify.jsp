<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /PONotify.do (com.adventnet.servicedesk.purchase.action.PONotifyAction) --%>
<!DOCTYPE html>
<html>
<head><title>Notify purchase order</title></head>
<body>
<h1>Notify purchase order</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
