<html><head><meta name="viewport" content="width=device-width"/><title>Tour 1</title></head><body>
<h2>Step 1 of 6</h2>
<p>Open the navigation: tap the icon at the top left.</p>
</body></html>
