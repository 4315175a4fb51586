<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AssetLoanListView.do (com.calvodex.servicedesk.asset.loan.action.AssetLoanListViewAction) --%>
<!DOCTYPE html>
<html>
<head><title>Asset loans</title></head>
<body>
<h1>Asset loans</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
