<html><head><meta name="viewport" content="width=device-width"/><title>Tour 2</title></head><body>
<h2>Step 2 of 6</h2>
<p>Open the menu: tap the menu button at the top right.</p>
</body></html>
