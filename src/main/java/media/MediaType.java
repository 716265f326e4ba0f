/*
 * Two constants distinguishing a media server role from a render role.
 */
package media;

public enum MediaType {
	ENUM_MEDIA_SERVER,
	ENUM_MEDIA_RENDER
}
