<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /PurchaseRequest.do (com.calvodex.servicedesk.purchase.action.PurchaseRequestAction) --%>
<!DOCTYPE html>
<html>
<head><title>Purchase request</title></head>
<body>
<h1>Purchase request</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
