<html><head><meta name="viewport" content="width=device-width"/></head><body>
<%[Status%><div><%:quickinfo%></div><%]Status%>
<%[Infothek%><p><a href="helpindex.asp">More help</a></p><%]Infothek%>
</body></html>
