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
 * If the resource is missing, nothing is written and no error is raised.
 */
fun copyFileFromResource(resourceFilePath: String, destination: File) {
    val fileContent = ConfigHelper::class.java.getResource("/$resourceFilePath")?.openStream()
    fileContent?.use { input -> FileOutputStream(destination).use { input.copyTo(it) } }
}

/**
 * Does nothing on systems other than Windows.
 */
fun setWritePermission(filePath: String) {
    if (Utils.getOS() == OS.WINDOWS) {
        // Grants the local "Users" group read and write access to the file, without changing its
        // ACL or owner.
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
            AclEntryPermission.DELETE_CHILD,
            AclEntryPermission.APPEND_DATA
        ).build()
        val aclInstance = acl.acl
        // Appended after the existing entries, so an existing DENY entry still comes first.
        aclInstance.add(mACLEntry)
        Files.setAttribute(Paths.get(filePath), "acl:acl", aclInstance)
    }
}
