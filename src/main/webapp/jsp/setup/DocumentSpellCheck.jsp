<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /DocumentSpellCheck.do (com.adventnet.weboffice.services.DocumentSpellCheckService) --%>
<!DOCTYPE html>
<html>
<head><title>Spell check</title></head>
<body>
<h1>Spell check</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
