package nxd.data;

/**
 * One user-group membership, given by id and by name.
 */
public class GroupUserRelationData {

    public int user_id = 0;
    public int group_id = 0;
    public String user_name = "";
    public String group_name = "";
}
