<html><head><meta name="viewport" content="width=device-width"/><title>Start</title></head><body>
<h1>Browser</h1>
<p>Type an address or a search above. Pages, links and videos you find can be attached to the entry.</p>
</body></html>
