package com.JalnoVo.Parole;

/** The kind of an attachment's content, as told by its MIME type or file extension. */
public enum MediaType {
	Unknown, File, Image, Audio, Video, Text, Html, Download
}
