width:48
height:48
offsetX:0
offsetY:0
actions:3
action0:0,1,2,3,0,1,2,3,0,1,2,3
action1:0,1,2,3,0,1,2,3,0,1,2,3
action2:0,1,2,3,0,1,2,3,0,1,2,3
