<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ChangeSWCategory.do (com.adventnet.servicedesk.software.action.ChangeSWCategoryAction) --%>
<!DOCTYPE html>
<html>
<head><title>Change software category</title></head>
<body>
<h1>Change software category</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
