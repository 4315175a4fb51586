<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ChangeSWManufacturer.do (com.adventnet.servicedesk.software.action.ChangeSWManufacturerAction) --%>
<!DOCTYPE html>
<html>
<head><title>Change software manufacturer</title></head>
<body>
<h1>Change software manufacturer</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
