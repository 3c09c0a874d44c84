/*
 * Turns a deployment revision string into a short revision name; the S3 implementation keeps only
 * the zip file's base name.
 */
package cf.janga.aws.cdnotifications.core

trait DeploymentRevisionParser {
  def parseRevision(string: String) : Option[String]
}

class S3ZipFileLocationRevisionParser extends DeploymentRevisionParser {
  // Takes the file name between the last '/' and the following ".zip"
  override def parseRevision(revision: String): Option[String] = Option(revision).flatMap { revisionString =>
    val forwardSlashLastIndex = revisionString.lastIndexOf("/")
    if (forwardSlashLastIndex != -1) {
      // Searching only after the last slash, "b/dir/app-1.2.zip" gives "app-1.2".
      val zipExtensionIndex = revisionString.indexOf(".zip", forwardSlashLastIndex)
      if (zipExtensionIndex != -1) {
        Some(revisionString.substring(forwardSlashLastIndex + 1, zipExtensionIndex))
      } else None
    } else None
  }
}
