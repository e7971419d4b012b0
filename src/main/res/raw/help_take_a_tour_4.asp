<html><head><meta name="viewport" content="width=device-width"/><title>Tour 4</title></head><body>
<h2>Step 4 of 6</h2>
<p>Change the layout: make the rows of the list larger or smaller.</p>
</body></html>
