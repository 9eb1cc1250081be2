/*
 * Element hiding (cosmetic filters). Injected by AdBlockInjector; asks the AppJsInterface bridge
 * for the selectors that apply to this page, drops the excepted ones and hides the rest with one
 * style sheet. Lines are joined without line breaks when the asset is read: use block comments only
 * and end every statement with a semicolon.
 */
(function () {
  var bridge = window.AppJsInterface;
  if (!bridge) {
    return;
  }
  var pageUrl = window.location.href;
  if (bridge.isSelectorHidingInjectAlreadyDone(pageUrl)) {
    return;
  }
  var parent = document.head || document.documentElement;
  if (!parent) {
    /* No document yet: a later injection for this page tries again. */
    return;
  }
  var selectors = JSON.parse(bridge.getElementHidingSelectors(pageUrl));
  if (selectors.length > 0) {
    var exceptions = JSON.parse(bridge.getElementHidingExceptionSelectors(pageUrl));
    var excepted = Object.create(null);
    for (var i = 0; i < exceptions.length; i++) {
      excepted[exceptions[i]] = true;
    }
    /* One rule per selector, so a selector the browser cannot parse drops only its own rule. */
    var rules = [];
    for (var j = 0; j < selectors.length; j++) {
      if (!excepted[selectors[j]]) {
        rules.push(selectors[j] + ' { display: none !important; }');
      }
    }
    if (rules.length > 0) {
      var style = document.createElement('style');
      style.type = 'text/css';
      style.appendChild(document.createTextNode(rules.join('\n')));
      parent.appendChild(style);
    }
  }
  bridge.onSelectorHidingInjectDone(pageUrl);
})();
