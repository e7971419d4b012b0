<html><head><meta name="viewport" content="width=device-width"/><title>Tour 3</title></head><body>
<h2>Step 3 of 6</h2>
<p>Long-press an entry in the list and duplicate it.</p>
</body></html>
