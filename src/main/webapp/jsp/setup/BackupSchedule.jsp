<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /BackupSchedule.do (com.adventnet.servicedesk.setup.action.BackupScheduleAction) --%>
<!DOCTYPE html>
<html>
<head><title>Backup schedule</title></head>
<body>
<h1>Backup schedule</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
