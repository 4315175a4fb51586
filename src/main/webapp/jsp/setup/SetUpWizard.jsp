<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SetUpWizard.do (com.adventnet.servicedesk.setup.action.SetUpWizardAction) --%>
<!DOCTYPE html>
<html>
<head><title>Setup</title></head>
<body>
<h1>Setup</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
