// Stand-in for the host platform's folder content item.
package com.torneno.suiteapi.content;

public class Folder extends Content {
}
