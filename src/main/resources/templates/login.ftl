<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>${brandTitle!""} - Sign in</title>
</head>
<body>
<h1><img src="${logosm!""}" alt=""> ${brandTitle!""}</h1>
<form id="loginForm" method="post" action="login.do">
    <label>Email <input type="email" name="emailAddress" value="${emailAddress!""}" required></label>
    <label>Password <input type="password" name="password" required></label>
    <button type="submit">Sign in</button>
</form>
<p id="loginError" style="color:#b00" hidden>Sign-in failed.</p>
<p>Version ${version!""}</p>
<script>
document.getElementById('loginForm').addEventListener('submit', function (event) {
    event.preventDefault();
    var form = event.target;
    if (!form.emailAddress.value.trim() || !form.password.value) { return; }
    fetch('login.do', {method: 'POST', body: new URLSearchParams(new FormData(form))})
        .then(function (r) { return r.text(); })
        .then(function (reply) {
            if (reply.trim().toUpperCase() === 'SUCCESS') { window.location = 'home'; }
            else { document.getElementById('loginError').hidden = false; }
        });
});
</script>
</body>
</html>
