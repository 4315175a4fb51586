<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /PurchaseOrderList.do (com.adventnet.servicedesk.purchase.action.PurchaseOrderListAction) --%>
<!DOCTYPE html>
<html>
<head><title>Purchase orders</title></head>
<body>
<h1>Purchase orders</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
