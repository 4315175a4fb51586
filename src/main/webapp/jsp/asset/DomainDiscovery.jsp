<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /DomainDiscovery.do and /NetworkDiscovery.do (com.adventnet.servicedesk.asset.action.DomainDiscoveryAction) --%>
<!DOCTYPE html>
<html>
<head><title>Scans of domains, networks and groups</title></head>
<body>
<h1>Scans of domains, networks and groups</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
