<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /CurrencyConfig.do (com.adventnet.servicedesk.setup.action.CurrencyConfigAction) --%>
<!DOCTYPE html>
<html>
<head><title>Currencies</title></head>
<body>
<h1>Currencies</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
