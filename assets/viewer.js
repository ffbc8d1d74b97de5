// The viewers' page script: render(json) shows every field of the JSON a viewer screen hands
// over (ViewerWebClient calls it once the page is loaded). Objects become tables of their
// fields, lists become numbered lists, and a list of {type, value} parts is shown inline as one
// text: "text/plain" parts as text, "image/..." parts as images from their Base64 value, and
// "image/x-missing" as a mark for a character the card does not hold.
"use strict";

function isPart(item) {
    if (item === null || typeof item !== "object" || Array.isArray(item)) {
        return false;
    }
    if (typeof item.type !== "string" || item.type.indexOf("/") <= 0) {
        return false;
    }
    return Object.keys(item).every(function (key) {
        return key === "type" || key === "value";
    });
}

function isPartList(list) {
    return list.length > 0 && list.every(isPart);
}

function renderPart(part) {
    if (part.type === "image/x-missing") {
        var mark = document.createElement("span");
        mark.className = "missing";
        mark.title = "missing character";
        mark.textContent = "\u3013";
        return mark;
    }
    if (part.type.indexOf("image/") === 0) {
        var image = document.createElement("img");
        image.className = "glyph";
        image.alt = "";
        image.src = "data:" + part.type + ";base64," + part.value;
        return image;
    }
    return document.createTextNode(part.value === undefined || part.value === null ? "" : String(part.value));
}

function renderValue(value) {
    if (Array.isArray(value)) {
        if (isPartList(value)) {
            var text = document.createElement("span");
            text.className = "parts";
            value.forEach(function (part) {
                text.appendChild(renderPart(part));
            });
            return text;
        }
        var list = document.createElement("ol");
        value.forEach(function (item) {
            var entry = document.createElement("li");
            entry.appendChild(renderValue(item));
            list.appendChild(entry);
        });
        return list;
    }
    if (value !== null && typeof value === "object") {
        if (isPart(value)) {
            return renderPart(value);
        }
        var table = document.createElement("table");
        Object.keys(value).forEach(function (key) {
            var row = document.createElement("tr");
            var name = document.createElement("th");
            name.textContent = key;
            var cell = document.createElement("td");
            cell.appendChild(renderValue(value[key]));
            row.appendChild(name);
            row.appendChild(cell);
            table.appendChild(row);
        });
        return table;
    }
    var plain = document.createElement("span");
    plain.className = "value";
    plain.textContent = value === null ? "" : String(value);
    return plain;
}

function render(json) {
    var data = typeof json === "string" ? JSON.parse(json) : json;
    var content = document.getElementById("content");
    content.textContent = "";
    content.appendChild(renderValue(data));
}
