int moveit_placeholder;
