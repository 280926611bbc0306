<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>${brandTitle!""} - Dashboard</title>
</head>
<body>
<h1><img src="${logowhite!""}" alt=""> ${brandTitle!""}</h1>
<p>Gateway version ${version!""}</p>
<ul>
    <li><a href="health">Health</a></li>
    <li><a href="webservice/monitoring/stats">Monitoring</a></li>
    <li><a href="webservice/getAllFiles">Files</a></li>
    <li><a href="logout">Sign out</a></li>
</ul>
</body>
</html>
