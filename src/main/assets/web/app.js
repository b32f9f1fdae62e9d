'use strict';
// Asks the watch for access, then sends the chosen APK and follows its installation.
(() => {
  const $ = (id) => document.getElementById(id);
  let credential = null;
  let statusTimer = null;

  const auth = () => (credential ? { Authorization: 'Bearer ' + credential } : {});
  const show = (id, visible) => { $(id).hidden = !visible; };
  const say = (id, text) => { $(id).textContent = text; };
  const fail = (text) => { say('error', text); show('error', Boolean(text)); };

  async function ask(path) {
    fail('');
    let answer;
    try {
      const response = await fetch(path, { method: 'POST', headers: auth(), cache: 'no-store' });
      answer = await response.json();
    } catch (_) {
      fail('Can’t reach your watch. Check that it is still receiving.');
      setTimeout(() => ask('/api/connect'), 5000);
      return;
    }
    if (answer.credential) credential = answer.credential;
    if (answer.error) fail(answer.error);
    show('retry', false);
    switch (answer.connection) {
      case 'approved':
        show('connect', false);
        show('send', true);
        break;
      case 'pending':
        say('connect-message', 'Approve this browser on your watch.');
        setTimeout(() => ask('/api/connect'), 2000);
        break;
      case 'denied':
        say('connect-message', 'Your watch didn’t allow this browser.');
        show('retry', true);
        break;
      case 'busy':
        say('connect-message', 'Another browser is waiting for approval. Trying again shortly…');
        setTimeout(() => ask('/api/connect'), 5000);
        break;
      default:
        say('connect-message', 'Open the address shown on your watch.');
    }
  }

  function follow() {
    clearTimeout(statusTimer);
    fetch('/api/status', { headers: auth(), cache: 'no-store' })
      .then((response) => response.json())
      .then((status) => {
        if (status.connection !== 'approved') return ask('/api/connect');
        const label = status.label ? status.label + ': ' : '';
        say('result', label + status.detail);
        if (status.state !== 'waiting' && status.state !== 'installed' && status.state !== 'failed') {
          statusTimer = setTimeout(follow, 2000);
        }
        $('upload').disabled = !$('file').files.length;
      })
      .catch(() => { statusTimer = setTimeout(follow, 4000); });
  }

  function upload() {
    const file = $('file').files[0];
    if (!file) return;
    fail('');
    say('result', '');
    $('upload').disabled = true;
    show('progress', true);
    $('progress').value = 0;
    const request = new XMLHttpRequest();
    request.open('POST', '/api/upload');
    request.setRequestHeader('Content-Type', 'application/octet-stream');
    if (credential) request.setRequestHeader('Authorization', 'Bearer ' + credential);
    request.upload.onprogress = (event) => {
      if (event.lengthComputable) $('progress').value = Math.floor((event.loaded / event.total) * 100);
    };
    request.onload = () => {
      show('progress', false);
      let answer = {};
      try { answer = JSON.parse(request.responseText); } catch (_) { /* not JSON */ }
      if (request.status === 200) {
        say('result', answer.label + ' arrived. Install it from your watch.');
        follow();
      } else {
        fail(answer.error || 'Your app didn’t arrive. Try again.');
        if (request.status === 403) ask('/api/connect');
        $('upload').disabled = false;
      }
    };
    request.onerror = () => {
      show('progress', false);
      fail('The transfer stopped. Check your Wi-Fi and try again.');
      $('upload').disabled = false;
    };
    request.send(file);
  }

  $('file').addEventListener('change', () => { $('upload').disabled = !$('file').files.length; });
  $('upload').addEventListener('click', upload);
  $('retry').addEventListener('click', () => ask('/api/retry'));
  ask('/api/connect');
})();
