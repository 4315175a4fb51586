<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /LicenseAgreement.do (com.adventnet.servicedesk.software.action.LicenseAgreementAction) --%>
<!DOCTYPE html>
<html>
<head><title>Licence agreement</title></head>
<body>
<h1>Licence agreement</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
