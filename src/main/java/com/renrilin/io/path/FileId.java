package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.utils.ByteArray;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Uniquely identifies a file or folder on a volume.  A FileId can be generated from the backup plan and the
 * plan relative path.  The FileId for a folder can be used to resolve the contents of that folder.
 */
public class FileId extends MD5Value {

  static final long serialVersionUID = -1334523491215676475L;

  /**
   * Returned as the parent id when a path has nothing above it and no plan is involved.
   * isArchiveRoot compares against it.
   */
  public static final FileId ROOT_ID = new FileId(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});

  public static final FileId NULL_ID = new FileId(MD5Value.NULL);

  public static final FileId SLASH_ID = new FileId(ByteArray.fromHex("885bf69dc0168f3624435346d7bf4836").getArray());
  public static final FileId VOLUMES_ID = new FileId(ByteArray.fromHex("6418561e483fec63fe1c707b3fa792ff").getArray());

  /**
   * Joins the plan uid and the path before hashing, e.g. plan 42 and "/a/b" hash "42:/a/b".
   * Changing it changes every plan-scoped id.
   */
  public static final String PLAN_ROOT_SEP = ":";

  protected static FileUtilityService fileUtilityService = new FileUtilityService();

  public FileId(final byte[] array) {
    super(array);
  }

  public FileId(final MD5Value md5) {
    this(md5.getArray());
  }

  public static FileId newFileId(final byte[] bytes) {
    // Null in gives null out.
    return (bytes != null ? new FileId(bytes) : null);
  }

  public boolean isArchiveRoot() {
    return ROOT_ID.equals(this);
  }

  /**
   * Generate a file id for the specified file using the plan as the root.
   *
   * @param planUid The PlanUid to use as this file id root.
   * @param path the fully qualified path to the file.
   * @return file id of the file in the plan.
   */
  public static FileId getFileId(final PlanUid planUid, final java.nio.file.Path path) {
    return FileId.getFileId(planUid.asPrimitive(), path.toString());
  }

  /**
   * Generate a file id for the file at the relative history path using the plan as the root.
   *
   * @param planUid The PlanUid to use as this file id root.
   * @param path The path to use as the relative path relative to root, the
   * path should be encoded as a history path.
   * @return file id of the file in the plan.
   */
  public static FileId getFileId(final PlanUid planUid, final String path) {
    return FileId.getFileId(planUid.asPrimitive(), path);
  }

  /**
   * Generate a file id for the specified file using the plan uid as the root.
   *
   * @param planUid The longPlanUid of the plan used in this file id.
   * @param path The path to use as the relative path relative to root, the
   * path should be encoded as a history path.
   * @return file id of the file in the plan.
   */
  public static FileId getFileId(final long planUid, final String path) {
    // A null, empty or whitespace path yields the plan root. The root hashes the uid alone with no
    // separator, e.g. "42".
    if (StringUtils.isNotBlank(path)) {
      return FileId.getFileId(planUid + PLAN_ROOT_SEP + fileUtilityService.fixSeparators(path));
    } else {
      return getFileIdRoot(planUid);
    }
  }

  /**
   * Get the file id for the plan root.
   *
   * @param planUid The PlanUid to use as this file id root.
   * @return fileId root for the plan.
   */
  public static FileId getFileIdRoot(final PlanUid planUid) {
    return getFileIdRoot(planUid.asPrimitive());
  }

  /**
   * Get the file id for the plan root.
   *
   * @param planUid The longPlanUid of the plan used in this file id.
   * @return file id root for the plan.
   */
  public static FileId getFileIdRoot(final long planUid) {
    return FileId.getFileId(Long.toString(planUid));
  }

  /**
   * Returns true if the FileId matches the ROOT_ID for the supplied PlanUid,
   * false otherwise.
   *
   * @param fileId FileId to be tested as a root FileId.
   * @param planUid PlanUid to be tested as the root of the backup plan.
   *
   * @return {@code true} if the FileId is the root, {@code false} if the FileId
   * is not the root.
   */
  public static boolean isPlanRoot(final FileId fileId,
                                   final PlanUid planUid) {
    return isPlanRoot(fileId, planUid.asPrimitive());
  }

  /**
   * Returns true if the FileId matches the ROOT_ID for the supplied PlanUid,
   * false otherwise.
   *
   * @param fileId FileId to be tested as a root FileId.
   * @param planUid The longPlanUid of the plan to be tested as the root of the
   * backup plan.
   *
   * @return {@code true} if the FileId is the root, {@code false} if the FileId
   * is not the root.
   */
  public static boolean isPlanRoot(final FileId fileId,
                                   final long planUid) {
    return getFileIdRoot(planUid).equals(fileId);
  }

  /**
   * Generate a file id of the parent for the specified file relative to the supplied path.
   *
   * @param path a fully qualified path.
   * @return file id of the files parent.
   */
  public static FileId getParentFileId(final PlanUid planUid, final java.nio.file.Path path) {
    return getParentFileId(planUid.asPrimitive(), path.toString());
  }

  /**
   * Generate a file id of the parent for the specified file relative to the supplied path.
   *
   * @param planUid The plan uid, used as the root for the calculated file id.
   * @param path plan-relative path to a file.
   * @return file id of the files parent.
   */
  public static FileId getParentFileId(final PlanUid planUid, final String path) {
    return getParentFileId(planUid.asPrimitive(), path);
  }

  /**
   * Generate a file id of the parent for the specified file relative to the supplied path.
   *
   * @param planUid The longPlanUid of the plan, used as the root for the calculated file id.
   * @param path plan-relative path to a file.
   * @return file id of the files parent.
   */
  public static FileId getParentFileId(final long planUid, final String path) {
    FileId parentFileId = null;
    // The parent comes back as a compare path with a trailing slash, e.g. "/a/b/c" gives "/a/b/".
    // getSafePath turns it into "/a/b" so the id matches the one hashed for that folder.
    String parentPath = Path.getParentPath(path);
    // A null parent means the path is at the top level. The plan-scoped parent is then the plan
    // root id, not ROOT_ID.
    if (parentPath == null) {
      // This is in the root. The root folder's parent file id is the plan root file id.
      parentFileId = getFileIdRoot(planUid);
    } else {
      parentPath = Path.getSafePath(parentPath);
      parentFileId = getFileId(planUid, parentPath);
    }
    return parentFileId;
  }

  /**
   * Generate a file id for the file at the history path.
   *
   * @param file A File object representing the path to calculate the hash for.
   *
   * @return file id of the file.
   */
  public static FileId getFileId(final File file) {
    // Hashed without a plan prefix, so this differs from the plan-scoped id of the same file.
    return getFileId(fileUtilityService.getSafePath(file));
  }

  /**
   * Generate a file id for the file at the history path.
   *
   * @param path The path to use as the relative path relative to root, the path should be encoded as a history
   *             path.
   *
   * @return file id of the file.
   */
  public static FileId getFileId(final String path) {
    // The hash covers the exact characters, so "/A" and "/a" give different ids. A null path
    // throws.
    return new FileId(MD5Digest.generateChecksum(path.toCharArray()));
  }

  /**
   * Generate a file id of the parent for the specified file relative to the supplied path.
   *
   * @param path plan-relative path to a file.
   * @return file id of the files parent.
   */
  public static FileId getParentFileId(final String path) {
    FileId parentFileId = null;
    String parentPath = Path.getParentPath(path);
    if (parentPath == null) {
      // This is above the root. The root's parent file id is the zero file id
      parentFileId = ROOT_ID;
    } else {
      parentPath = Path.getSafePath(parentPath);
      parentFileId = getFileId(parentPath);
    }
    return parentFileId;
  }

  /**
   * Generate a file id of the parent for the specified file relative to the supplied path.
   *
   * @param file a fully qualified path.
   *
   * @return file id of the files parent.
   */
  public static FileId getParentFileId(final File file) {
    FileId parentFileId = null;
    // getParentFile returns null for a name with no parent part, such as "a".
    final File parent = file.getParentFile();
    if (parent == null) {
      // This is above the root. The root's parent file id is the zero file id
      parentFileId = ROOT_ID;
    } else {
      parentFileId = getFileId(parent);
    }
    return parentFileId;
  }
}
