package com.belnozo.agent.utils

import com.belnozo.agent.config.ConfigHelper

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView

/**
 * If the resource is missing, nothing is written and no error is raised; the streams opened here
 * are not closed.
 */
fun copyFileFromResource(resourceFilePath: String, destination: File) {
    val fileContent = ConfigHelper::class.java.getResource("/$resourceFilePath")?.openStream()
    fileContent?.copyTo(FileOutputStream(destination))
}

/**
 * Does nothing on systems other than Windows.
 */
fun setWritePermission(filePath: String) {
    if (Utils.getOS() == OS.WINDOWS) {
        // Grants the local "Users" group almost full access to the file, including changing its
        // ACL and owner.
        val mUserPrincipal = Paths.get(filePath).fileSystem.userPrincipalLookupService.lookupPrincipalByGroupName("Users")
        val acl = Files.getFileAttributeView(Paths.get(filePath), AclFileAttributeView::class.java)
        val mACLEntry = AclEntry.newBuilder().setPrincipal(mUserPrincipal).setType(AclEntryType.ALLOW).setPermissions(
            AclEntryPermission.READ_DATA,
            AclEntryPermission.EXECUTE,
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.DELETE,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.WRITE_ATTRIBUTES,
            AclEntryPermission.READ_ACL,
            AclEntryPermission.READ_ATTRIBUTES,
            AclEntryPermission.SYNCHRONIZE,
            AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.WRITE_ACL,
            AclEntryPermission.WRITE_OWNER,
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.APPEND_DATA
        ).build()
        val aclInstance = acl.acl
        // Inserted at index 0 so this ALLOW entry is evaluated before any existing entries.
        aclInstance.add(0, mACLEntry)
        Files.setAttribute(Paths.get(filePath), "acl:acl", aclInstance)
    }
}
