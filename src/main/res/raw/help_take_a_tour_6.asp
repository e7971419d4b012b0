<html><head><meta name="viewport" content="width=device-width"/><title>Tour 6</title></head><body>
<h2>Step 6 of 6</h2>
<p>Help: the help button explains the screen you are on. The tour is done.</p>
</body></html>
