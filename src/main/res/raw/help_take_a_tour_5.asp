<html><head><meta name="viewport" content="width=device-width"/><title>Tour 5</title></head><body>
<h2>Step 5 of 6</h2>
<p>Lock and exit: the exit button locks the file and closes the app.</p>
</body></html>
