<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AssetLoan.do (com.calvodex.servicedesk.asset.loan.action.AssetLoanAction) --%>
<!DOCTYPE html>
<html>
<head><title>Asset loan</title></head>
<body>
<h1>Asset loan</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
