// 文章页的脚本：顶/踩后更新页面上的按钮，回到文章时滚到看过的图片，字号切换
function mark(href, text) {
    var links = document.getElementsByTagName("a");
    for (var i = 0; i < links.length; i++) {
        if (links[i].getAttribute("href") == href) {
            links[i].innerHTML = text;
        }
    }
}
function do_up() {
    mark("http://21appinfo:6:1", "已顶");
}
function do_down() {
    mark("http://21appinfo:6:0", "已踩");
}
function scrollToPosition(n) {
    var images = document.getElementsByTagName("img");
    if (n >= 0 && n < images.length) {
        images[n].scrollIntoView();
    }
}
function setFont(size) {
    document.body.style.fontSize = size;
}
function smallFont() {
    setFont("15px");
}
function middleFont() {
    setFont("17px");
}
function largeFont() {
    setFont("20px");
}
