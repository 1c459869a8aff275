package top.drararen.blackboxa.data
