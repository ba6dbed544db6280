// Stand-in for the Facebook SDK 3.x: the answer to a Graph request (the stand-in's answers carry
// their result in the callback arguments).
package com.facebook;

public class Response {

	Response() {
	}
}
