<html><head><meta name="viewport" content="width=device-width"/><title>Help index</title></head><body>
<h1>Help</h1>
<p><%BezugA%> <%BezugS%></p>
<%[Activity%><h2><%ActivityName%></h2>
<%[ActivityMissing%><p>No such screen.</p><%]ActivityMissing%>
<%[ActivityNoHelp%><p>No help page.</p><%]ActivityNoHelp%>
<ul><%[Status%><li><%StatusName%><%[HelpPage%>: <a href="<%HelpUrl%>"><%HelpUrl%></a><%]HelpPage%></li><%]Status%></ul>
<%]Activity%>
</body></html>
