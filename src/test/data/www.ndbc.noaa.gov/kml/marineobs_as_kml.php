<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><Folder><name>Observations</name>
<Folder><name>Buoys</name>
<Placemark><Snippet>Station 41001</Snippet><description><![CDATA[<b>41001</b><table border="1"><tr><td>Wind 10 kt</td></tr></table>]]></description><Style><IconStyle><Icon><href>https://www.ndbc.noaa.gov/images/mooredbuoy.png</href></Icon></IconStyle></Style><Point><coordinates>-72.7,34.7,0</coordinates></Point></Placemark>
<Placemark><Snippet>Ship WDC</Snippet><description>Ship report</description><Style><IconStyle><Icon><href>https://www.ndbc.noaa.gov/images/ship.png</href></Icon></IconStyle></Style><Point><coordinates>-40.1,30.2,0</coordinates></Point></Placemark>
</Folder>
<Folder><name>Other</name>
<Placemark><Snippet>Station ABC</Snippet><description>Other</description><Style><IconStyle><Icon><href>https://www.ndbc.noaa.gov/images/other.png</href></Icon></IconStyle></Style><Point><coordinates>10.5,50.5,0</coordinates></Point></Placemark>
</Folder>
</Folder></Document></kml>
