<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /PurchaseOrder.do (com.adventnet.servicedesk.purchase.action.PurchaseOrderAction) --%>
<!DOCTYPE html>
<html>
<head><title>Purchase order</title></head>
<body>
<h1>Purchase order</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
