<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ImportLdapUser.do (com.adventnet.servicedesk.setup.action.ImportLdapUserAction) --%>
<!DOCTYPE html>
<html>
<head><title>LDAP settings</title></head>
<body>
<h1>LDAP settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
